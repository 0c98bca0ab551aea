/*
 * An icon that draws a texture tinted by its state: gray when disabled, orange while pressed,
 * yellow under the mouse and white otherwise. Presses, drags, releases and clicks are passed to
 * empty hooks for subclasses. Drag deltas are measured from the press point, and the cursor is put
 * back there after each drag step.
 */
package tool;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

/*
 *  ドラッグ機能付きアイコン
 */

public class DragIcon extends Component {

	Texture tex;
	int oldx,oldy;

	boolean mousein = false;
	boolean mousedown = false;
	/**
	 * Set once in the constructor from whether the texture has alpha bits.
	 */
	boolean blend;

	/**
	 * Holds the Shift state captured at the last press, for use by subclasses in later hooks.
	 */
	protected boolean shiftdown;

	public DragIcon(Texture t){
		setTexture(t);
		addMouseListener(this);
		if(t != null)	blend = t.hasAlphaBits();
	}

	private void setTexture(Texture texture){
		tex = texture;
		if(tex != null)	GLRegistry.register(tex);	//★ここでリソースを登録※
	}

	public void mouseDragged(MouseEvent e){
		dragged(e.getX() - oldx, e.getY()-oldy);
		// Returning the cursor to the press point means every dragged() delta is relative to that
		// same point, so dragging is not limited by the component edges.
		setCursorPos(oldx,oldy);
		repaint();
		e.consume();
	}

	public void mousePressed(MouseEvent e){
		pressed();
		oldx = e.getX();
		oldy = e.getY();
		mousedown = true;
		repaint();
		shiftdown = e.isShiftDown();
		e.consume();
	}

	public void mouseReleased(MouseEvent e){
		released();
		mousedown = false;
		repaint();
	}

	public void mouseEntered(MouseEvent e){
		mousein = true;
		repaint();
	}

	public void mouseExited(MouseEvent e){
		mousein = false;
		repaint();
	}

	public void mouseClicked(MouseEvent e){
		clicked();
		e.consume();
	}

	public void paint(KWTGraphics g){
		if(tex != null){
			if(!isEnabled())	g.setColor(CosmicStyle.gray4);
			else{
				if(mousedown)	g.setColor(CosmicStyle.orange);
				else if(mousein)g.setColor(CosmicStyle.yellow);
				else			g.setColor(CosmicStyle.white);
			}

			// Blending is turned on only around this draw and turned off afterwards, so later
			// drawing is unaffected.
			if(blend){
				g.kglSetEnable(3042,true);	//GL_BLEND
				g.kglSetBlend(1);
			}
			tex.draw(0,0,bnd.w,bnd.h,g);
			if(blend){
				g.kglSetEnable(3042,false);
			}
		}
	}

	protected void pressed(){}					//派生クラスで実装

	protected void dragged(int dx,int dy){}		//派生クラスで実装

	protected void released(){}					//派生クラスで実装

	protected void clicked(){}					//派生クラスで実装


}
