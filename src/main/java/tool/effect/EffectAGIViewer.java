/*
 * Loads a texture from a resource or a dropped image and shows it centred in the window, scaled by
 * a zoom value, above three tabbed option panels. Panel is the root container, and its inner
 * panels share its fields: tex, tex_w and tex_h are set by loading, and blendtype is written by
 * BlendPanel and read by AgiPanel on each paint. Loading a file and changing the zoom both end in
 * Panel.updateLayout, which places the image and docks the tabs and panels to the bottom edge. The
 * application asks Panel for the texture size to pick its window size.
 */
package tool.effect;

import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;

import tool.ColorButton2;
import tool.DragField;
import tool.ELabel;
import tool.KWTApp;

public class EffectAGIViewer extends KWTApp{

	/**
	 * Blend modes kept in Panel.blendtype; setBlend passes each one to kglSetBlend as the same
	 * number.
	 */
	public final static int BLEND_TYPE_OFF = 0;
	public final static int BLEND_TYPE_BLEND = 1;
	public final static int BLEND_TYPE_ADD = 2;
	public final static int BLEND_TYPE_MULT = 3;
	public final static int BLEND_TYPE_ALPHAADD = 4;

	// 表示用パネル
	Panel panel;

	// ウィンドウ幅・高さ
	public int getWidth() { return 256; }
	public int getHeight() { return 256; }
	// ウィンドウ可変
	protected boolean isResizable() { return true; }
	// ウィンドウタイトル
	protected String getTitle() { return "SimpleAGIViewer Ver2.0"; }
	protected boolean arguments(String[] args){ return true; }

	/**
	 * Keeps the root so the file and size methods can forward to it; until this runs they do
	 * nothing and both sizes fall back to 300.
	 */
	protected Container createRoot(){
		panel = new Panel();
		return panel;
	}
	public void openFile(Resource r){ if(panel != null) panel.openFile(r); }
	public void openDropFile(GLImage img){ if(panel != null) panel.openDropFile(img); }
	/**
	 * Widths below 300 give 300 and others add a 30 margin, e.g. 256 gives 300 and 400 gives 430.
	 */
	public int getWindowWidth(){
		if(panel != null){
			if(panel.tex_w < 300) return 300;
			return panel.tex_w+30;
		}
		return 300;
	}
	/**
	 * The height is tex_h plus 170 for the tabs and option panel, but never below 300,
	 * e.g. 256 gives 426.
	 */
	public int getWindowHeight(){
		if(panel != null){
			return Math.max(300, panel.tex_h+170);
		}
		return 300;
	}

	static class Panel extends Container{

		// 表示パネル
		AgiPanel panel_agi;
		// BGパネル
		BgPanel panel_bg;
		// ANIMEパネル
		AnimePanel panel_anime;
		// BLENDパネル
		BlendPanel panel_blend;
		// タブ
		ToggleButton tab_bg;
		ToggleButton tab_anime;
		ToggleButton tab_blend;
		// テクスチャ
		int tex_w,tex_h;
		Texture tex;
		/**
		 * Starts at OFF to match the checkbox that BlendPanel selects first.
		 */
		int blendtype=BLEND_TYPE_OFF;

		/**
		 * The tabs share one CheckboxGroup so only one stays selected; BG starts selected and its
		 * panel visible while the other two start hidden. These positions are only initial, since
		 * updateLayout places everything against the bottom edge.
		 */
		Panel(){
			CheckboxGroup cg = new CheckboxGroup();
			tab_bg = new ToggleButton("BG",cg);
			tab_bg.setRect(8,116,50,20);
			tab_bg.setSelected(true);
			tab_bg.addActionListener(this);
			add(tab_bg);
			tab_anime = new ToggleButton("ANIME",cg);
			tab_anime.setRect(58,116,50,20);
			tab_anime.addActionListener(this);
			add(tab_anime);
			tab_blend = new ToggleButton("BLEND",cg);
			tab_blend.setRect(108,116,50,20);
			tab_blend.addActionListener(this);
			add(tab_blend);

			panel_agi = new AgiPanel();
			add(panel_agi);

			panel_bg = new BgPanel();
			panel_bg.setRect(8,134,150,60);
			add(panel_bg);

			panel_anime = new AnimePanel();
			panel_anime.setRect(8,134,150,60);
			panel_anime.setVisible(false);
			add(panel_anime);

			panel_blend = new BlendPanel();
			panel_blend.setRect(8,134,150,60);
			panel_blend.setVisible(false);
			add(panel_blend);
		}
		// レイアウト
		public void updateLayout(){
			float zoom = panel_bg.getValueZoom();
			float w = (float)tex_w*zoom;
			float h = (float)tex_h*zoom;
			// Centres the scaled image and lifts it 50 to leave room below; e.g. a 300x426 panel
			// with a 256x256 texture at zoom 1 gives x = 150-128 = 22 and y = 213-128-50 = 35.
			panel_agi.setRect(bnd.w/2f-w/2f,bnd.h/2f-h/2f-50,w,h);
			// Tabs sit 100 above the bottom and are 20 high, so they end where the 60-high option
			// panels begin, 80 above the bottom.
			tab_bg.setRect(8,bnd.h-100,50,20);
			tab_anime.setRect(58,bnd.h-100,50,20);
			tab_blend.setRect(108,bnd.h-100,50,20);
			panel_bg.setRect(8,bnd.h-80,bnd.w-16,60);
			panel_anime.setRect(8,bnd.h-80,bnd.w-16,60);
			panel_blend.setRect(8,bnd.h-80,bnd.w-16,60);
		}
		// 描画
		public void paint(KWTGraphics g){
			g.setFill(0x555555FF);
			// Covers the whole panel before the children paint, so nothing from an earlier frame
			// shows through.
			g.fillRect(0,0,bnd.w,bnd.h,0);
			super.paint(g);
		}
		/**
		 * Each tab shows its own option panel and hides the other two.
		 */
		public void actionPerformed(ActionEvent e){
			Object o = e.getSource();
			if(o == tab_bg){
				setVisiblePanel(true,false,false);
			}
			else if(o == tab_anime){
				setVisiblePanel(false,true,false);
			}
			else if(o == tab_blend){
				setVisiblePanel(false,false,true);
			}
		}
		private void setVisiblePanel(boolean bg,boolean anime,boolean blend){
			panel_bg.setVisible(bg);
			panel_anime.setVisible(anime);
			panel_blend.setVisible(blend);
		}
		/**
		 * If loading returns null, tex becomes null so nothing is drawn, while tex_w and tex_h
		 * keep their earlier values and layout still runs with them.
		 */
		public void openFile(Resource r){
			tex = Texture.fromResource(r);
			if(tex != null){
				GLRegistry.register(tex);
				tex_w = tex.getWidth();
				tex_h = tex.getHeight();
			}
			updateLayout();
		}
		public void openDropFile(GLImage img){
			// A texture made by the constructor is never null, so this path always registers it
			// and takes its size.
			tex = new GLImageTexture(img);
			if(tex != null){
				GLRegistry.register(tex);
				tex_w = tex.getWidth();
				tex_h = tex.getHeight();
			}
			updateLayout();
		}
		// レイアウト変更
		private void updatePanelLayout() { updateLayout(); }

		class AgiPanel extends Container implements GLConstants{

			/**
			 * Draws only frame 0, and only when a texture is loaded.
			 */
			public void paint(KWTGraphics g){
				if(tex != null){
					tex.setFrame(0);
					// The red outline sits one pixel outside the image bounds, offset by p, so it
					// frames the image without covering it.
					if(panel_bg.isSelectedBBox()){	
						g.kglColor3f(1,0,0);
						g.kglLineWidth(1);
						g.kglBegin(GL_LINE_LOOP);
						g.kglVertex2f(p.x-1,p.y-1);
						g.kglVertex2f(p.x-1,p.y+bnd.h+1);
						g.kglVertex2f(p.x+bnd.w+1,p.y+bnd.h+1);
						g.kglVertex2f(p.x+bnd.w+1,p.y-1);
						g.kglEnd();
					}
					// Resets the colour to white after the outline's red before the texture is
					// drawn, then turns blending off again after drawing.
					g.kglColor3f(1,1,1);
					g.kglSetEnable(GL_BLEND,true);
					setBlend(blendtype,g);
					tex.draw(0,0,bnd.w,bnd.h,g);
					g.kglSetEnable(GL_BLEND,false);
				}
			}
			private void setBlend(int type,GLGraphics g){
				// Blending stays on for every mode except OFF; a type outside 0 to 4 turns
				// blending on but sets no mode.
				g.kglSetEnable(GL_BLEND,(type != BLEND_TYPE_OFF));
				switch(type){
					case BLEND_TYPE_OFF:
						g.kglSetBlend(0);
						break;
					case BLEND_TYPE_BLEND:
						g.kglSetBlend(1);
						break;
					case BLEND_TYPE_ADD:
						g.kglSetBlend(2);
						break;
					case BLEND_TYPE_MULT:
						g.kglSetBlend(3);
						break;
					case BLEND_TYPE_ALPHAADD:
						g.kglSetBlend(4);
						break;
				}
			}
		}

		class BgPanel extends Container implements GLConstants{

			// バウンディングボックス表示フラグ
			Checkbox bbox;
			FlatButton ZoomButton;
			DragField zoomdf;
			final String setlabel = "Set Zoom";

			ColorButton2 color;
			DrawingFigure bgfigure;
			Rectangle bgrect;

			/**
			 * The bounding box starts checked and zoom starts at 1, so the first layout draws the
			 * texture at its own size.
			 */
			BgPanel(){
				bbox = new BasicCheckbox("BBOX");
				bbox.setRect(8,8,80,20);
				add(bbox);

				ELabel LZOOM = new ELabel("ZOOM");
				LZOOM.setRect(94,8,120,20);
				add(LZOOM);

				zoomdf = new DragField(false);
				zoomdf.setFixParam(0.1f, 10, 0, 120);
				zoomdf.setRect(141,10,50,14);
				zoomdf.setValue(1);
				zoomdf.dynamicChange(true);
				add(zoomdf);

				bgfigure = new DrawingFigure();
				bgrect = new Rectangle();
				bgfigure.setDrawingObject(bgrect);
				bgfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgfigure.setFill(CosmicStyle.gray2fill);

				bbox.setSelected(true);
				bbox.addActionListener(this);
				zoomdf.addActionListener(this);
			}
			/**
			 * Resizes the background rectangle to the panel's current bounds.
			 */
			public void updateLayout(){
				bgrect.set(0,0,bnd.w,bnd.h,2);
				bgfigure.setDrawingObject(bgrect);
			}
			public void paint(KWTGraphics g){
				bgfigure.paint(g);
				super.paint(g);
			}
			public boolean isSelectedBBox(){
				return bbox.isSelected();
			}
			public float getValueZoom(){
				return zoomdf.getValue();
			}
			/**
			 * Only zoom changes need a relayout; the BBOX box needs none because AgiPanel reads it
			 * on every paint.
			 */
			public void actionPerformed(ActionEvent e){
				Object src = e.getSource();
				if(src == zoomdf)updatePanelLayout();
			}
		}

		class AnimePanel extends Container implements GLConstants{

			ToggleButton anime;
			DragField sf;
			DragField ef;
			DragField spd;
			BasicCheckbox loopcheck;
			TextFigure minus;
			TextFigure decrescent;

			FlatButton start;
			DrawingFigure bgfigure;
			Rectangle bgrect;

			/**
			 * Speed starts at 1.0 and LOOP unchecked; all six controls report to this panel.
			 */
			AnimePanel(){
				anime = new ToggleButton("ANIME");
				anime.setTextStyle(new TextStyle("C21small"));
				anime.setRect(4,8,50,14);
				anime.setSelected(false);
				add(anime);

				sf = new DragField(false);
				sf.setFixParam(0.1f, 10, 0, 120);
				sf.setRect(62,8,45,14);
				sf.dynamicChange(true);
				add(sf);

				minus = new TextFigure("-");
				minus.setRect(110,8,10,12);
				addFigure(minus);

				ef = new DragField(false);
				ef.setFixParam(0.1f, 10, 0, 120);
				ef.setRect(126,8,45,14);
				ef.dynamicChange(true);
				add(ef);
				decrescent = new TextFigure(">");
				decrescent.setRect(180,8,10,12);
				addFigure(decrescent);

				spd = new DragField(false);
				spd.setFixParam(0.1f, 10, 0, 100);
				spd.setRect(196,8,45,14);
				spd.dynamicChange(true);
				spd.setValue(1.0f);
				add(spd);

				loopcheck = new BasicCheckbox("LOOP");
				loopcheck.setRect(62,28,64,14);
				add(loopcheck);
				loopcheck.setSelected(false);

				start = new FlatButton("START");
				start.setRect(138,28,64,14);
				add(start);

				bgfigure = new DrawingFigure();
				bgrect = new Rectangle();
				bgfigure.setDrawingObject(bgrect);
				bgfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgfigure.setFill(CosmicStyle.gray2fill);

				anime.addActionListener(this);
				sf.addActionListener(this);
				ef.addActionListener(this);
				spd.addActionListener(this);
				start.addActionListener(this);
				loopcheck.addActionListener(this);
			}
			public void updateLayout(){
				bgrect.set(0,0,bnd.w,bnd.h,2);
				bgfigure.setDrawingObject(bgrect);
			}
			public void paint(KWTGraphics g){
				bgfigure.paint(g);
				super.paint(g);
			}
			/**
			 * These setters only set the shown values of the frame, speed and loop controls.
			 */
			public void setMaxFrame(int frame){
				ef.setValue(frame);
			}
			public void setSpeed(float speed){
				spd.setValue(speed);
			}
			public void setStartFrame(float frame){
				sf.setValue(frame);
			}
			public void setLoop(boolean b){
				loopcheck.setSelected(b);
			}
		}

		// BLENDパネル
		class BlendPanel extends Container implements GLConstants{

			BasicCheckbox off;
			BasicCheckbox blend;
			BasicCheckbox add;
			BasicCheckbox mult;
			BasicCheckbox aadd;
			DrawingFigure bgfigure;
			Rectangle bgrect;

			/**
			 * The five boxes share one group so a single mode is selected, starting with OFF to
			 * match the initial blendtype.
			 */
			BlendPanel(){
				CheckboxGroup g = new CheckboxGroup();
				off = new BasicCheckbox("OFF",g);
				off.setRect(8,8,64,14);
				add(off);
				blend = new BasicCheckbox("BLEND",g);
				blend.setRect(80,8,64,14);
				add(blend);
				add = new BasicCheckbox("ADD",g);
				add.setRect(152,8,64,14);
				add(add);
				mult = new BasicCheckbox("MULT",g);
				mult.setRect(8,28,64,14);
				add(mult);
				aadd = new BasicCheckbox("ALPHA ADD",g);
				aadd.setRect(80,28,94,14);
				add(aadd);

				bgfigure = new DrawingFigure();
				bgrect = new Rectangle();
				bgfigure.setDrawingObject(bgrect);
				bgfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgfigure.setFill(CosmicStyle.gray2fill);

				off.setSelected(true);
				off.addActionListener(this);
				blend.addActionListener(this);
				add.addActionListener(this);
				mult.addActionListener(this);
				aadd.addActionListener(this);
			}
			// レイアウト
			public void updateLayout(){
				bgrect.set(0,0,bnd.w,bnd.h,2);
				bgfigure.setDrawingObject(bgrect);
			}
			// 描画
			public void paint(KWTGraphics g){
				bgfigure.paint(g);
				super.paint(g);
			}
			/**
			 * Stores the chosen mode in the shared blendtype, which AgiPanel applies on its next
			 * paint.
			 */
			public void actionPerformed(ActionEvent e){
				Object obj = e.getSource();
				if(obj == off) blendtype = BLEND_TYPE_OFF;
				else if(obj == blend) blendtype = BLEND_TYPE_BLEND;
				else if(obj == add) blendtype = BLEND_TYPE_ADD;
				else if(obj == mult) blendtype = BLEND_TYPE_MULT;
				else if(obj == aadd) blendtype = BLEND_TYPE_ALPHAADD;
			}
		}
	}
}
