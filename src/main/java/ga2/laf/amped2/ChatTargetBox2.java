/*
 * Gives the chat target box a different look by overriding drawBack. It draws its own frame
 * texture, then a rounded, vertically graded overlay whose colors depend on the row type. List
 * handling, the popup and input all come from ChatTargetBox, whose paint and Popup reach this
 * drawBack through overriding.
 */
package ga2.laf.amped2;

import java.util.ArrayList;

import raldelin.gfx.img.Texture;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.CRectangle;

public class ChatTargetBox2 extends ChatTargetBox {

	ArrayList items = new ArrayList();
	int selected;
	
	/**
	 * Hides the parent's c08, so the frames drawn here use panel_4.
	 */
	Texture c08 = KWTManager.getLibrary().getImage("panel_4");
	Texture back = KWTManager.getLibrary().getImage("chattargetback");
	DrawingFigure bg;
	public ChatTargetBox2() {
		super();
		setCursor(KWTManager.getLibrary().getCursor("finger"));
		items.add(new ChatTargetBox.Item(ITEM_AREA));
		
		bg = new DrawingFigure(new CRectangle());
		bg.setRect(-3, 0, bnd.w +7, bnd.h);
		Fill fill = new Fill();
		fill.setColor(130f,134f,141f,0, 1,1,1,0);
		fill.setType(2);
		fill.setVertical();
		bg.setBlend(3);
		bg.setFill(fill);
		bg.setRound(3f);
		bg.setStrokeSet(null);
	}
	
	public void drawBack(int type, float x, float y, float w, float h, KWTGraphics g) {
		g.kglSetEnable(3042, true);
        g.kglSetBlend(1);

        if (type != 2) {
			g.kglColor1ui(0x999999ff);
			c08.draw(x, y, w, h, g);
			g.kglColor1ui(0xff);
			c08.draw(x+1, y+1, w-2, h-2, g);
        }

		g.kglColor1ui(0xffffffff);
		switch (type) {
		case 0: bg.getFill().setColor(1f,1,1,0,   255,180,122,0); break;
		case 1: bg.getFill().setColor(1f,1,1,0,   55,195,255,0); break;
		case 2: bg.getFill().setColor(1f,1,1,0,   55,195,255,0); break;
		}
		
		back.draw(x, y, w, h, g);

		// Blending is off while the rounded overlay paints with its own blend setting, then
		// restored to mode 1, matching the state the parent's drawBack leaves.
		g.kglSetEnable(3042, false);

		//round
		bg.setRect(x, y, w,h);
		bg.paint(g);
		
		g.kglSetEnable(3042, true);
        g.kglSetBlend(1);
	}
	
	public boolean isControllerTarget() {
		if (isEnabled() && isVisible()) return true;
		else return false;
	}
}
