/*
 * Lets the user place a new text figure or edit an existing one by laying a text field over the
 * sheet's parent container. doProc or editTextFigure records the figure and its position, and
 * createTextInput opens the field and keeps its container entry in dirty. epilogue then writes the
 * typed text back into the figure.
 */
package tool.builder.tool;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;

public class TextTool extends AbstractTool {
	/**
	 * stx and sty hold the figure's top-left in the target's local coordinates; epilogue places
	 * the finished figure there.
	 */
	float stx, sty;
	/**
	 * Area of the input in target coordinates, used by doProc to tell a click inside the input
	 * from one outside it.
	 */
	private final Rect2D rect = new Rect2D();
	BasicTextField textinput = null;
	TextFigure textFigure = null;
	private final Vector2D _vec = new Vector2D();

	public TextTool(LayoutingSheet sheet) {
		super(sheet);
	}

	public void epilogue() {
		if (this.dirty != null && (this.dirty instanceof Container.Entry)) {
			String text = this.textinput.getText();
			this.sheet.parent.remove((Container.Entry) this.dirty);
			this.textinput = null;
			if (text != null && text.length() > 0) {
				this.textFigure.setText(text);

				float w = this.textFigure.strwidth();
				float h = this.textFigure.getFont().getHeight() + 2f;
				// The figure is sized to fit the text with a 2-unit margin; for example, strwidth
				// 50 and font height 12 give a rectangle 52 wide and 14 high.
				this.textFigure.setRect(this.stx,this.sty,w + 2f, h);
				// 選択状態にしておく
				this.sheet.selected.figAdded(this.textFigure);
			}else{
				// Empty input removes the placeholder figure that doProc added to the target when
				// the click created it.
				this.sheet.target.remove(this.textFigure);
			}
			this.textFigure = null;
		}
		this.sheet.want_repaint();
		super.epilogue();
	}

	public void editTextFigure(TextFigure _textFigure) {
		if (_textFigure == null) {
			return;
		}
		this.textFigure = _textFigure;
		this.textFigure.getRect(rect);
		this.stx = rect.x;
		this.sty = rect.y;

		// targetがcanvasそのものではない
		float gx, gy;
		// Figure coordinates are local to the target, so they are lifted to canvas coordinates
		// before the display conversion; this keeps the field over the figure.
		if (this.sheet.target != this.sheet.canvas) {
			// キャンバスを基準にしたローカル座標にする
			this.sheet.toGlobal(this.sheet.target, this.stx, this.sty, _vec);
			gx = _vec.x;
			gy = _vec.y;
		} else {
			gx = this.stx;
			gy = this.sty;
		}
		this.sheet.getDisplayLocation(gx, gy, _vec);
		gx = _vec.x;
		gy = _vec.y;
		this.createTextInput(gx, gy, this.textFigure.getText());
		this.sheet.selectTool(803);
		this.sheet.selected.deselect();
		this.sheet.want_repaint();
	}

	private void createTextInput(float x, float y, String initialText) {
		this.textinput = new BasicTextField(initialText);
		// Adding sheet.pl shifts the field from sheet coordinates into the parent container.
		this.textinput.setRect(x + this.sheet.pl.x, y + this.sheet.pl.y, 200f, 20f);
		this.textinput.selectAll();

		if (this.sheet.parent == null)
			this.sheet.parent = this.sheet.getParent();
		// dirty keeps the container entry so that epilogue can find and remove the field.
		this.dirty = this.sheet.parent.add(this.textinput);
		this.textinput.requestFocus();
		this.textinput.repaint();
	}

	public boolean doProc(Event event) {
		// Non-mouse events return false and pass on; every mouse event is consumed and returns
		// true, even for IDs other than 501.
		if (!(event instanceof MouseEvent))
			return false;

		MouseEvent me = (MouseEvent) event;

		float mx = me.getX();
		float my = me.getY();
		Vector2D loc = this.sheet.getCanvasLocation(mx, my, new Vector2D());
		float mousex = loc.x;
		float mousey = loc.y;

		// targetがcanvasそのものではない
		if (this.sheet.target != this.sheet.canvas) {
			// ターゲットのレイヤを基準にしたローカル座標にする
			this.sheet.toLocal(this.sheet.target, mousex, mousey, _vec);
			mousex = _vec.x;
			mousey = _vec.y;
		}
		switch (me.getID()) {
		case 501:
			if (this.textinput == null) {
				this.textFigure = new TextFigure("");
				// The 12 by 12 size is a placeholder until epilogue sizes the figure to its text.
				this.textFigure.setRect(mousex, mousey, 12f, 12f);
				// A figure needs a layer key, so a first layer is created and selected when none
				// exists.
				if(this.sheet.layerdata.getLayerCount() == 0){
					int key = this.sheet.layerdata.addLayer();
					this.sheet.setSelectLayerID(key);
					this.sheet.selected.updateLayerList();
				}
				this.textFigure.setLayerKey(this.sheet.getSelectLayerID());
				this.sheet.target.addFigure(this.textFigure);

				this.createTextInput(mx, my, "ここに入力して");
				this.sheet.selected.deselect();
				this.stx = mousex;
				this.sty = mousey;
				this.rect.set(this.stx, this.sty, 200f, 20f);
				this.sheet.want_repaint();
			} else if (!this.rect.contains(mousex, mousey))
				//入力範囲の外をクリックすると選択ツールに戻る
				this.sheet.selectTool(801);
			break;
		}
		event.consume();
		return true;
	}

}
