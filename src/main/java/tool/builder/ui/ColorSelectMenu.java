/*
 * A modal popup that shows a column of color swatches and returns the pick from choice(). The
 * window spans the whole parent container, so clicks anywhere reach it. A pick in the list sets
 * result through actionPerformed or itemStateChanged and calls end(). A press outside the swatch
 * area posts an empty action instead.
 */
package tool.builder.ui;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;

public class ColorSelectMenu extends Window implements ActionListener{

	private final LayoutingSheet sheet;
	Fill backfill = new Fill(80,100,80,255);
	Stroke menuframei = new Stroke(2,new KWTColor(150,150,150),2.0f, 1f);
	Stroke menuframeo = new Stroke(1,new KWTColor(  0,  0,  0),1.0f, 1f);

	Vector2D bound = new Vector2D();
	ColorListPanel colorListPanel;
	Object result = null;
	Rectangle popuprect = new Rectangle();

	public ColorSelectMenu(LayoutingSheet sheet, float x, float y, KWTColor[] clist){
		this.sheet = sheet;
		colorListPanel = new ColorListPanel();
		colorListPanel.setDocumentData(clist);
		colorListPanel.getPreferredSize(bound);
		// The width is fixed at 32 whatever the preferred width is; only the preferred height is
		// kept.
		bound.x = 32f;
		colorListPanel.setRect(x, y,bound.x, bound.y);
		popuprect.set(x,y,bound.x,bound.y,0f);
		colorListPanel.addActionListener(this);
		colorListPanel.addItemListener(this);
		this.add(colorListPanel);

		if(this.sheet.parent == null)
			this.sheet.parent = this.sheet.getParent();
		// Covering the parent's full bounds lets mousePressed see clicks outside the list.
		this.setRect(0, 0, ((Container)this.sheet.parent).bnd.w, ((Container)this.sheet.parent).bnd.h);
		this.sheet.parent.add(this);
		this.setModal(true);

		//どこを押されても閉じられるように
		this.addMouseListener(this);
	}

	public Object choice(){
		super.start();
		sheet.requestFocus();
		// The result is the action command string or the selected item object, or null if neither
		// handler set it.
		return this.result;
	}

	public void actionPerformed(ActionEvent e){
		this.result = e.getActionCommand();
		this.end();
	}

	public void itemStateChanged(ItemEvent e){
		// Only state change value 1 closes the menu; other changes leave it open.
		if(e.getStateChange() == 1){
			this.result = e.getItem();
			this.end();
		}
	}

	public void paint(KWTGraphics g){
		g.setFill(backfill);
		popuprect.fill(g);

		g.setStroke(menuframei, menuframeo);
		super.paint(g);

		//枠描画
		popuprect.draw(g);
	}

	public void mousePressed(MouseEvent e){
		float x = e.getX();
		float y = e.getY();
		if(!popuprect.contains(x,y)){
			ActionEvent actev = new ActionEvent(
					33024, e.getModifiers(), "");
			actev.setSource(colorListPanel);
			KWTManager.getEventQueue().postEvent(actev);
			e.consume();
		}
	}
}
